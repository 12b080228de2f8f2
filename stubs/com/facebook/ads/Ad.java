// Stand-in for Facebook Audience Network (com.facebook.ads.*): only the members this library calls.
package com.facebook.ads;

public interface Ad {
}
