package com.rallevio.risk.telematics.vanguard.sdk;

import android.content.Context;

import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDApiService;
import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDHttpCompleteListener;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpRequest;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpTaskResult;
import com.talvaria.android.vanguard.utils.RestApi;

/**
 * Wraps RestApi so callers can send a request either on a new thread or on the calling thread; the
 * result always goes to a listener rather than being returned.
 */
public class VGDApiService implements IVGDApiService {

	/**
	 * The application context is kept instead of the passed context so that holding it does not
	 * keep an Activity alive.
	 */
	public VGDApiService(Context context) {
		// Be sure to get application context from context passed in.		
		this.appContext = context.getApplicationContext();	
	}
	
	
	private final Context appContext;
	

	
	/**
	 * Sends a request to a web-service endpoint asynchronously.
	 * 
	 * @param request The HTTP request to send.
	 * @param listener A listener to pass the completion result back to.
	 */
	@Override
	public void sendRequest(final VGDHttpRequest request, final IVGDHttpCompleteListener listener) {
		// Ensure we have a listener.
		if(listener == null) {
			throw new IllegalArgumentException("A listener must be provided.");
		}
		
		
		// Build a thread.
		Thread thread = new Thread() {
			public void run() {
				// The listener runs on this worker thread, not on the caller's thread, so any UI
				// work inside onComplete must be posted back to the main thread.
				sendSyncronousRequest(request, listener);
			}
		};
		
		// Spin up the thread.
		thread.start();
		
		// Return immediately.
		return;
	}
	
	
	
	/**
	 * Sends a request to a web-service endpoint on the calling thread and
	 * passes the result to the listener.
	 * 
	 * @param request The HTTP request to send.
	 * @param listener A listener to pass the completion result back to.
	 */
	@Override
	public void sendSyncronousRequest(VGDHttpRequest request, IVGDHttpCompleteListener listener) {
		// Ensure we have a listener.
		if(listener == null) {
			// Checked here as well because this method is public on the interface and can be
			// called directly, not only from the worker thread.
			throw new IllegalArgumentException("A listener must be provided.");
		}
		
		
		// Send the request.
		VGDHttpTaskResult result = RestApi.call(appContext, request);
		
		// Forward the response back to the caller.
		listener.onComplete(result.getResponse(), result.getError());
	}
	



	
}
