package protocol;

/**
 * Plain holder. nextId and version are shared by every instance.
 */
public class Message2
{
    public static int nextId;
    public static int version = 1;

    public int code;
    public Object payload;
    public String text;
}
