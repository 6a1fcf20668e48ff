/**
 * Shared integer constants, one of which depends on another class's array length.
 */
interface c
{

    public static final int BUFFER_SIZE = 1024;
    /**
     * The array length is not a compile-time constant, so this value is computed when the
     * interface is initialized rather than inlined.
     */
    public static final int TABLE_OFFSET = 68 + g.a_17.length;
}
