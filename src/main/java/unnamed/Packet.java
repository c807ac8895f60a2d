/*
 * Plain holder for a byte slice plus flags, sequence number, timestamp and duration.
 */
package unnamed;

public class Packet
{
	public byte[] data;
	public int offset;
	public int length;
	public int flags;
	public int sequence;
	public long timestamp;
	public long duration;
}
