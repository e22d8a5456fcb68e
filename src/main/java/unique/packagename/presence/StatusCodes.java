/*
 * Holds a private, fixed array of four integer codes.
 */
package unique.packagename.presence;

public class StatusCodes {
    private final static int[] codes = new int[] {2,3,4,-1};
}
