/* Stand-in for the Umeng social SDK, which no registry serves: written from this app's calls only. */
package com.umeng.socialize.bean;

/**
 * What a share or sign-out acted on: the service's name.
 */
public class SocializeEntity {
    public final String descriptor;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }
}
