package cn.sharesdk.framework.authorize;

/** Stand-in for the host framework's listener that the authorize page hands to its web client. */
public interface AuthorizeListener2 extends AuthorizeListener {
}
