/*
 * Callbacks that LoadHandler invokes on its thread, one per message code, each given the LoadTask
 * concerned.
 */
package app.image2;

public interface LoadListener {
	public void onStarted(LoadTask request); 
	public void onProgress(LoadTask request);
	public void onComplete(LoadTask request);
	public void onError(LoadTask request);
	public void onRejected(LoadTask request);
	public void onCancelled(LoadTask request);
	public void onDecoded(LoadTask request);
	public void onRetry(LoadTask request);
}
