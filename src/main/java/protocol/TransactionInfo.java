package protocol;

import java.io.Serializable;

/**
 * Serializable plain holder. No serialVersionUID is declared.
 */
public class TransactionInfo implements Serializable
{
    public String label;
    public int id;
    public int count;
    public int limitValue;

}
