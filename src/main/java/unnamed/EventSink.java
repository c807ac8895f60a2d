/*
 * Callback interface receiving text, integer data and end events, plus a state query.
 */
package unnamed;

public interface EventSink
{
    int getState();

    void onText(String text);
    void onEnd();
    void onData(int[] data);
}
