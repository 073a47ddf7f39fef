/* Stand-in for the Umeng social SDK, which no registry serves: written from this app's calls only. */
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
