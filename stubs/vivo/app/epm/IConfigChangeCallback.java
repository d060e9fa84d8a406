package vivo.app.epm;

/**
 * Stand-in for the vendor's exception-policy switch-change callback type, which only the vendor
 * OS carries. The ExceptionPolicyManager here never registers one.
 */
public interface IConfigChangeCallback {
}
