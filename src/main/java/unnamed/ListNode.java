package unnamed;

/**
 * A cell of a singly linked list.
 */
public class ListNode
{
    public Object value;
    public ListNode next;

    public ListNode()
    {
    }

    public ListNode(final Object value, final ListNode next)
    {
        this.value = value;
        this.next = next;
    }
}
