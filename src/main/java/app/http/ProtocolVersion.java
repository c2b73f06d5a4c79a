/*
 * Holds a protocol name with major and minor numbers, all checked at construction and never
 * changed afterwards. Instances compare equal when all three fields match.
 */
package app.http;

import java.io.Serializable;

import org.apache.http.util.Args;

public class ProtocolVersion implements Serializable, Cloneable {

    protected final String protocol;
    protected final int major;
    protected final int minor;

    public ProtocolVersion(String protocol, int major, int minor) {
        // Args.notBlank and Args.notNegative throw IllegalArgumentException on a null or blank
        // name or a negative number, so every instance carries a usable name and numbers of zero
        // or more.
        this.protocol = Args.notBlank(protocol, "Protocol name");
        this.major = Args.notNegative(major, "Protocol major version");
        this.minor = Args.notNegative(minor, "Protocol minor version");
    }

    public final int getMajor() {
        return major;
    }

    public final int getMinor() {
        return minor;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public final String getProtocol() {
        return protocol;
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) {
            return true;
        } else if (!(o instanceof ProtocolVersion)) {
            return false;
        } else {
            ProtocolVersion that = (ProtocolVersion) o;
            return this.protocol.equals(that.protocol) && this.major == that.major && this.minor == that.minor;
        }
    }

    @Override
    public final int hashCode() {
        // Multiplication binds before XOR, so major is scaled by 100000 away from the bits minor
        // occupies; e.g. version 1.1 hashes to nameHash ^ 100000 ^ 1.
        return protocol.hashCode() ^ major * 100000 ^ minor;
    }

    @Override
    public String toString() {
        // Renders as name/major.minor, e.g. HTTP/1.1.
        return protocol +
                '/' +
                Integer.toString(major) +
                '.' +
                Integer.toString(minor);
    }
}
