package oracle.mobile.cloud.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import oracle.mobile.cloud.internal.concrete.Logger;

/**
 * Maps URL patterns to sync policies and rewrites URLs through redirect rules.
 * <p>
 * Patterns are kept in a tree keyed by URL parts, which supports wildcard
 * matching of a single part (*) and of any remaining parts (**).
 * <p>
 */

public class UrlPolicyHelper {

	/**
	 * The root has no key and depth 0. A node at depth d has matched d request parts, and its
	 * children match part d.
	 */
	private final Node root = new Node();
	
	private SyncPolicy defaultPolicy;
	
	private List redirectRules=new ArrayList();
	
	private String syncBaseUrl ;
	
	/**
	 * Internal node class used for in-memory tree representation of URL patterns.
	 * 
	 */
	public class Node {

		public int depth = 0;

		public String key;

		public Object data;

		public Node parent;

		public Map children = new HashMap();

		public void addChild(Node node) {
			node.depth = depth + 1;
			node.parent = this;
			children.put(node.key, node);
		}

		public boolean hasChild(String key) {
			return children.containsKey(key);
		}

		public Node getChild(String key) {
			return (Node) children.get(key);
		}

	}

	public class UrlPolicy {
		public String pattern;

		public SyncPolicy policy;

		public String[] parts;

		public UrlPolicy(String pattern, SyncPolicy policy)
				throws MalformedURLException {
			// Absolute patterns put protocol and authority first, the same layout
			// getStringArrayFromUrl builds. A relative pattern's first part is therefore compared
			// against the protocol.
			pattern = pattern.trim();
			this.pattern = pattern;
			this.policy = policy;

			// Parse the pattern ...
			ArrayList list = new ArrayList();
			if (pattern.startsWith("http://") || pattern.startsWith("https://")) {
				URL url=new URL(pattern);
				list.add(url.getProtocol());
				list.add(url.getAuthority());
				pattern = url.getPath();
			}

			StringTokenizer st = new StringTokenizer(pattern, "/");
			while (st.hasMoreElements()) {
				String part = (String) st.nextElement();
				// Empty segments are dropped, so "a//b/" gives the same parts as "a/b".
				if (part.length() > 0) {
					list.add(part);
				}
			}
			parts = (String[]) list.toArray(new String[0]);
		}

		/**
		 * Counts "*" and "**" parts. getPolicy uses it to break ties between matches of equal
		 * depth.
		 */
		public int wildcastCount() {
			int c = 0;
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				if (part.equals("*") || part.equals("**")) {
					c++;
				}
			}
			return c;
		}
	}
	
	public class RedirectRule{
		
		private URL candidateBaseUrl;
		
		private String redirectUrlString;
		
		public RedirectRule(URL candidateBaseUrl,String redirectUrl){
			this.candidateBaseUrl=candidateBaseUrl;
			this.redirectUrlString=redirectUrl;
		}
		
		/**
		 * Only protocol and authority are compared, ignoring case. The path plays no part.
		 */
		public boolean match(URL aUrl){
			
			if(aUrl==null){
				return false;
			}
			
			return aUrl.getAuthority().equalsIgnoreCase(candidateBaseUrl.getAuthority())&&
					aUrl.getProtocol().equalsIgnoreCase(candidateBaseUrl.getProtocol());
		}
		
		public String getSyncAdpaterUrl(){
			return redirectUrlString;
		}
		
		public String getCandidateBaseUrl(){
			return candidateBaseUrl.toString();
		}
	}
	
	public UrlPolicyHelper(String baseUrl){
	    setSyncBaseUrl(baseUrl);		
	}
	
	public void setDefaultPolicy(SyncPolicy policy){
		defaultPolicy=policy;
	}

	/**
	 * Adding a pattern already in the tree replaces the policy stored on its node.
	 */
	public void add(String pattern, SyncPolicy policy) throws MalformedURLException {
		// Build a pattern item.
		UrlPolicy p = new UrlPolicy(pattern, policy);

		// Walk down the tree, one node per pattern part.
		int count = p.parts.length;
		Node node = root;
		for (int i = 0; i < count; i++) {
			// If the node does not have a child with the current pattern part,
			// then add
			// one.
			String part = p.parts[i];
			if (node.hasChild(part)) {
				node = node.getChild(part);
			} else {
				Node newNode = new Node();
				newNode.key = part;
				node.addChild(newNode);
				node = newNode;
			}
		}
		// Now we set the policy data for the node.
		node.data = p;
	}

	public SyncPolicy getPolicy(URL url) {
		// This is returned when no pattern matches.
		SyncPolicy returnPolicy=defaultPolicy.copy();
		// Convert to a string [].
		String[] parts = getStringArrayFromUrl(url);

		Stack stack = new Stack();
		stack.push(root);

		List matchNodes = new ArrayList();
		while (stack.size() > 0) {
			Node node = (Node) stack.pop();
			int depth = node.depth;
			// This node is as deep as the request, so no part is left to match.
			if (depth >= parts.length) {
				continue;
			}
			String part = parts[depth];

			// Next lets try the exact match case.
			if (node.hasChild(part)) {
				Node cnode = node.getChild(part);
				// Is this the end of the request pattern?
				if (depth == parts.length - 1) {
					if (cnode.data != null) {
						matchNodes.add(cnode);
					}
				} else {
					stack.push(cnode);
				}
			}

			// Then the single * case.
			if (node.hasChild("*")) {
				Node cnode = node.getChild("*");
				// Is this the end of the request pattern?
				if (depth == parts.length - 1) {
					if (cnode.data != null) {
						matchNodes.add(cnode);
					}
				} else {
					stack.push(cnode);
				}
			}

			// Then the ** matching case.
			if (node.hasChild("**")) {
				Node cnode = node.getChild("**");
				if (cnode.data != null) {
					matchNodes.add(cnode);
				}
			}
		}

		// Find the best match.
		// Pick the deepest node to find the most exact match.
		int depth = 0;
		UrlPolicy policy = null;
		for (int i = 0; i < matchNodes.size(); i++) {
			Node node = (Node) matchNodes.get(i);
			if ((node.depth) > depth) {
				policy = (UrlPolicy) node.data;
				depth = node.depth;
			} else if (node.depth == depth && policy != null) {
				// choose the match with fewer ** * characters. These are
				// wildcards and are less exact than literal matches.
				if (policy.wildcastCount() > ((UrlPolicy) node.data)
						.wildcastCount()) {
					policy = (UrlPolicy) node.data;
					depth = node.depth;
				}
			}
		}

		if (policy != null) {
			returnPolicy= policy.policy.copy();
		}

		return returnPolicy;
	}
	
	public void addRedirectRule(URL candidateUrl,String redirectUrlString){
		if(redirectUrlString!=null){
		   redirectRules.add(new RedirectRule(candidateUrl, redirectUrlString));
		}
	}
	
	/**
	 * Rules are tried in the order they were added, and the first whose protocol and authority
	 * match, and whose base URI the URL starts with, wins. Returns null if none matches or the
	 * built URL is malformed.
	 */
	public URL getRedirectedUrl(URL aUrl,String redirectBaseUrl) {
		for(int i=0;i<redirectRules.size();i++){
			
			RedirectRule rule=(RedirectRule)redirectRules.get(i);
			
			// Only a URL under the rule's base URI has a path to carry over; the others try the next rule.
			if(!rule.match(aUrl)||!aUrl.toString().startsWith(rule.getCandidateBaseUrl())){
				continue;
			}
			String requestPath=aUrl.toString().substring(rule.getCandidateBaseUrl().length());
			String relativePath;
			if(!requestPath.startsWith("/")){
				relativePath="/"+requestPath;
			}else{
			   relativePath=requestPath;
			}
			
			
			if(rule.match(aUrl)){
				String newUrl;
			    if(isAbsoluteUrl(rule.getSyncAdpaterUrl())){
			    	newUrl=rule.getSyncAdpaterUrl();
			    	if(!newUrl.endsWith(relativePath)){
			    		if(newUrl.endsWith("/")){
			    			newUrl = newUrl.substring(0, newUrl.length()-1);
			    			newUrl +=relativePath;
			    		}else{
			    			newUrl += relativePath;
			    		}
			    	}
			    }else if(rule.getSyncAdpaterUrl().length()==0||rule.getSyncAdpaterUrl().equals("/")){
			    	if(relativePath.endsWith("/")){
			    		relativePath = relativePath.substring(0, relativePath.length()-1);
			    	}
			    	
			    	if(redirectBaseUrl.endsWith("/")){
			    		newUrl=redirectBaseUrl.substring(0, redirectBaseUrl.length()-1);
			    		newUrl+=relativePath;
			    	}else{
			    		newUrl=redirectBaseUrl+relativePath;
			    	}
			    }else{
			    	String adapterUrl;
			    	if(rule.getSyncAdpaterUrl().startsWith("/")){
			    		adapterUrl=rule.getSyncAdpaterUrl();
			    	}else{			    		
			    		adapterUrl="/"+rule.getSyncAdpaterUrl();
			    	}
			    	
			    	if(redirectBaseUrl.endsWith("/")){
			    		newUrl=redirectBaseUrl.substring(0, redirectBaseUrl.length()-1);
			    		newUrl+=adapterUrl;
			    	}else{
				    	newUrl=redirectBaseUrl+adapterUrl; 
			    	}

			    	if(newUrl.endsWith("/")){
			    		newUrl = newUrl.substring(0, newUrl.length()-1);
			    	}
			    	
			    	if(relativePath.startsWith("/")){			    		
			    	   newUrl+=relativePath;
			    	}else{
			    	   newUrl+="/"+relativePath;
			    	}

			    }
			    
			    if(Logger.isLoaggable(Logger.DEBUG)){
			    	Logger.debug("UrlPolicyHelper", "generated url is "+newUrl);
			    }
			    
			    try {
					return new URL(newUrl);
				} catch (MalformedURLException e) {
					if(Logger.isLoaggable(Logger.ERROR)){
						Logger.error("UrlPolicyHelper", "malformed url string==="+newUrl+"::"+e);
					}
					
					return null;
				}
			}

		}
		return null;		
	}
	
	private String[] getStringArrayFromUrl(URL url){
	    ArrayList list = new ArrayList();
		list.add(url.getProtocol());
		list.add(url.getAuthority());
		String path=url.getPath();

		StringTokenizer st = new StringTokenizer(path, "/");
		while (st.hasMoreElements()) {
			String part = (String) st.nextElement();
			if (part.length() > 0) {
				list.add(part);
			}
		}
							
	    return (String[]) list.toArray(new String[0]);						
	}

	public void setSyncBaseUrl(String syncBaseUrl) {
		this.syncBaseUrl = syncBaseUrl;
	}
	
	private boolean isAbsoluteUrl(String url){
		return url.toLowerCase().startsWith("http://")||url.toLowerCase().startsWith("https://");
	}
}
