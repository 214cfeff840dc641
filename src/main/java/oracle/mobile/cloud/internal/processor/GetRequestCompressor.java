package oracle.mobile.cloud.internal.processor;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.mobile.cloud.internal.rest.Request;

/**
 *GetRequestCompressor used to give the mobile backend shared Get request and thus save mobile usage
 * 
 * 
 */
public class GetRequestCompressor {

	private static String TAG = GetRequestCompressor.class.getName().substring(GetRequestCompressor.class.getPackage().getName().length() + 1); //NON-NLS-1$
	private static GetRequestCompressor compressor;
	
	/**
	 * Request URI to the callbacks waiting for the GET already in flight for it.
	 */
	HashMap outstandingGets = new HashMap();
	Object lock = new Object();
	public interface GetRequestCompressorCallback {
		void continueRequest();
	}

	public static synchronized GetRequestCompressor getCompressor() {
		if (compressor == null) {
			compressor = new GetRequestCompressor();
		}
		return compressor;
	}

	//Check and see if identical parallel request is being issued
	boolean tryStartNetworkRequest(Request request, GetRequestCompressorCallback callback) throws Exception {
		// Non-GET requests always proceed and are never tracked.
		if (request.getMethod() != 1) { //Only do it for Get request
			return true;
		}
		
		synchronized (lock)
		{
			// The first caller for a URI sends the request and gets true. Later identical GETs are
			// queued, get false, and resume on completion.
			if (!outstandingGets.containsKey(request.getRequestUri())) { //new resouce
				outstandingGets.put(request.getRequestUri(), new ArrayList());
				return true;
			} else { //resource being request
				ArrayList callbacks = (ArrayList) outstandingGets.get(request.getRequestUri());
				callbacks.add(callback);
				return false;
			}
		}
	}
	
	//Notify the completion of a Get request
	void completeNetworkRequest(Request request) throws Exception {
		if (request.getMethod() != 1) { //Only do it for Get request
			return;
		}
		synchronized (lock) {
			if (!outstandingGets.containsKey(request.getRequestUri())) {
				//This would not be a case for proper calling order!
				return;
			}
			ArrayList callbacks = (ArrayList) outstandingGets.get(request.getRequestUri());
			// Waiters resume in arrival order while the lock is held. The entry is then removed so
			// the next GET for the URI goes to the network.
			for (int i = 0; i < callbacks.size(); i++) {
				((GetRequestCompressorCallback) (callbacks.get(i))).continueRequest();
			}
			outstandingGets.remove(request.getRequestUri());
		}
	}
}
