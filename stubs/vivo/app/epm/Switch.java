package vivo.app.epm;

/**
 * Stand-in for the vendor's exception-policy switch type, which only the vendor OS carries. The
 * ExceptionPolicyManager here never hands one out.
 */
public class Switch {
}
