// Stand-in for the old ad SDK's AdRequest (no registry serves that SDK): an empty request.
package com.google.ads;

/**
 * Unlike the SDK's AdRequest, this carries no keywords or test devices.
 */
public class AdRequest {
}
