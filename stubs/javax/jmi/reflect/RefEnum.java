package javax.jmi.reflect;

/**
 * Stand-in for the host's class RefEnum.
 */
public class RefEnum {
}
