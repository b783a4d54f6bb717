package cn.sharesdk.framework.b.b;

import java.util.ArrayList;
import java.util.HashMap;

/** Stand-in for the host framework's share log. */
public class f {
	/** What a share posted: its id, text, picture URLs and the raw record. */
	public static class a {
		public String a;
		public String b;
		public ArrayList<String> d = new ArrayList<String>();
		public HashMap<String, Object> g;
	}
}
