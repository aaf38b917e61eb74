// Stand-in for DSBridge for Android's CompletionHandler (wendu.dsbridge), which no registry here
// serves: an async bridge method hands its result to the page through it.
package wendu.dsbridge;

public interface CompletionHandler<T> {
    void complete(T retValue);
}
