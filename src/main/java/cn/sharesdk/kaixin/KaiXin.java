/*
 * Connects the Kaixin platform to the shared Platform flow. It loads the app key and redirect URI
 * and passes them to the KaiXinApi singleton, then turns each platform action (authorize, share,
 * user info, friend list, custom request) into an API call and sends the result to the listener.
 * After authorization the token, expiry and refresh token are kept in db. checkAuthorize reloads
 * that token into the API client before an authorized action, or starts authorization when the
 * stored auth is not valid. User and friend responses are flattened into profile fields, and
 * birthday, education and career data become a long date value and JSON array strings.
 */
package cn.sharesdk.kaixin;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.b.b.f;
import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class KaiXin extends Platform {
	/**
	 * Marker characters used to split the free-text birthday value. A value holding the short-year
	 * marker gets a "19" prefix on its year; a value holding the year marker uses its year as
	 * written.
	 */
	private static final String birthdayShortYearMarker = String.valueOf('\u540e');
	private static final String birthdayYearMarker = String.valueOf('\u5e74');
	private static final String birthdayMonthMarker = String.valueOf('\u6708');

	/**
	 * appKey and redirectUri come either from local dev info or from network config, and are
	 * pushed into apiClient by doAuthorize and checkAuthorize.
	 */
	private String appKey;
	private String redirectUri;
	public static final String NAME = KaiXin.class.getSimpleName();

	/**
	 * apiClient comes from a process-wide singleton, so the key, URI, scopes and token set on it
	 * are shared with any other KaiXin instance, and only the first platform passed to getInstance
	 * is kept.
	 */
	private KaiXinApi apiClient = KaiXinApi.getInstance(this);

	/**
	 * Reads the AppKey and RedirectUri dev-info entries; the name argument is not consulted.
	 */
	protected void initDevInfo(String name) {
		appKey = this.getDevinfo("AppKey");
		redirectUri = this.getDevinfo("RedirectUri");
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}

	public int getPlatformId() {
		return 8;
	}

	/**
	 * Loads the same two values from the network config keys api_key and redirect_uri, passing the
	 * local entry names as the second argument.
	 */
	protected void setNetworkDevinfo() {
		appKey = getNetworkDevinfo("api_key", "AppKey");
		redirectUri = getNetworkDevinfo("redirect_uri", "RedirectUri");
	}

	/**
	 * Key, URI and requested permissions must be set before authorize builds its URL; a null
	 * permissions array makes the client fall back to its default scope list.
	 */
	protected void doAuthorize(String[] permissions) {
		apiClient.setAppKey(appKey);
		apiClient.setRedirectUri(redirectUri);
		apiClient.setScopes(permissions);

		apiClient.authorize(new AuthorizeListener() {

			public void onComplete(Bundle values) {
				// Stores the token, then the expiry, then the refresh token, and sets the token on
				// the client before afterRegister, so the pending action can call the API at once.
				String token = values.getString("access_token");

				db.putToken(token);

				long expiresIn = 0;
				// A missing or non-numeric expires_in is swallowed, and expiresIn stays 0.
				try {
					expiresIn = ResHelper.parseLong(values.getString("expires_in"));
				} catch (Throwable e) {}
				db.putExpiresIn(expiresIn);

				String refreshToken = values.getString("refresh_token");
				db.put("refresh_token", refreshToken);

				apiClient.setAccessToken(token);
				afterRegister(1, null);
			}

			// Errors and cancels from the auth flow are reported under action 1, the same code
			// afterRegister gets on success.
			public void onError(Throwable e) {
				if (listener != null) {
					listener.onError(KaiXin.this, 1,
							e);
				}
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(KaiXin.this,
							1);
				}
			}
		});
	}

	/**
	 * The share result goes to the listener under action 9: empty text fails before any request, a
	 * null response or one holding an "error" key fails with the map as JSON text, and anything
	 * else completes.
	 */
	protected void doShare(ShareParams shareParams) {
		String text = shareParams.getText();
		if (TextUtils.isEmpty(text)) {
			if (listener != null) {
				Throwable t = new Throwable("Share text should not be empty or null!");
				listener.onError(KaiXin.this, 9, t);
			}
			return;
		}
		// The shortened text is written back so that later steps reading the params, such as
		// filterShareContent, see the same text that was posted.
		text = getShortLintk(text, false);
		shareParams.setText(text);

		String imagePath = shareParams.getImagePath();
		String imageUrl = shareParams.getImageUrl();
		// addRecord returns null when the post or the follow-up record fetch fails, so both cases
		// reach the null-response error below.
		HashMap<String, Object> result = apiClient.addRecord(text, imagePath, imageUrl);

		if (result == null) {
			if (listener != null) {
				listener.onError(KaiXin.this, 9, 
						new Throwable(" response is null"));
			}
			return;
		}

		if (result.containsKey("error")) {
			if (listener != null) {
				String eMsg = new Hashon().fromHashMap(result);
				Throwable t = new Throwable(eMsg);
				listener.onError(KaiXin.this, 9, t);
			}
			return;
		}

		// Attaching the params lets the listener see what was sent next to the server's record.
		result.put("ShareParams", shareParams);
		if (listener != null) {
			listener.onComplete(KaiXin.this, 9, result);
		}
	}

	/**
	 * Returns true only after reloading the key, URI and stored token into the shared client.
	 * Otherwise it starts authorization with the pending action and object and returns false, so
	 * the caller does not go on now.
	 */
	protected boolean checkAuthorize(int action, Object obj) {
		boolean auth = isAuthValid();
		if (auth) {
			apiClient.setAppKey(appKey);
			apiClient.setRedirectUri(redirectUri);

			String token = db.getToken();
			apiClient.setAccessToken(token);

			return true;
		} else {
			innerAuthorize(action, obj);
			return false;
		}
	}

	/**
	 * A null argument means the current user, whose profile is also cached in db; a non-null id or
	 * name fetches that user and only reports the response.
	 */
	protected void userInfor(String userIdOrName) {
		HashMap<String, Object> resp;
		if (userIdOrName == null) {
			resp = apiClient.getCurrentUser();
		} else {
			resp = apiClient.getUserInfo(userIdOrName);
		}
		
		// Both failure paths report under action 8 and return before anything is written to db.
		if (resp == null) {
			if (listener != null) {
				listener.onError(KaiXin.this, 8, 
						new Throwable(" response is null"));
			}
			return;
		}

		if (resp.containsKey("error")) {
			if (listener != null) {
				String eMsg = new Hashon().fromHashMap(resp);
				Throwable t = new Throwable(eMsg);
				listener.onError(KaiXin.this, 8, t);
			}
			return;
		}
		
		SSDKLog.b().i("%s get user infor response %s", NAME, resp);

		// Only the current user's profile is copied into db. Values pass through String.valueOf,
		// so a missing key is stored as the text "null".
		if (userIdOrName == null) {
			db.putUserId(String.valueOf(resp.get("uid")));
			db.put("nickname", String.valueOf(resp.get("name")));
			db.put("icon", String.valueOf(resp.get("logo120")));
			db.put("gender", String.valueOf(resp.get("gender")));
			String snsUserUrl = "http://www.kaixin001.com/home/?uid="+String.valueOf(resp.get("uid"));
			db.put("snsUserUrl", snsUserUrl);
			db.put("resume", String.valueOf(resp.get("intro")));
			
			// Any parse failure skips the birthday entry and the rest of the profile still saves.
			// Example: "85", short-year marker, "3", month marker, then "7" plus one closing character
			// becomes "1985-3-7 00:00:00".
			try {
				String birthday = String.valueOf(resp.get("birthday"));
				long birthdayL = 0;
				if (birthday.contains(birthdayShortYearMarker)) {
					String y = birthday.substring(0, birthday.indexOf(birthdayShortYearMarker));
					y = "19" + y;
					
					String monthAndday = birthday.substring(birthday.indexOf(birthdayShortYearMarker)+1);
					String[] arr = monthAndday.split(birthdayMonthMarker);
					String m = arr[0];
					// The last character of the day segment is dropped. Without a month marker,
					// arr has one element, arr[1] throws, and the catch skips only the birthday.
					String d = arr[1].substring(0, arr[1].length()-1);
					
					String str = y + "-" + m + "-" + d + " 00:00:00";
					birthdayL = ResHelper.strToDate(str);
				} else if (birthday.contains(birthdayYearMarker)) {
					String y = birthday.substring(0, birthday.indexOf(birthdayYearMarker));
					
					String monthAndday = birthday.substring(birthday.indexOf(birthdayYearMarker)+1);
					String[] arr = monthAndday.split(birthdayMonthMarker);
					String m = arr[0];
					String d = arr[1].substring(0, arr[1].length()-1);
					
					String str = y + "-" + m + "-" + d + " 00:00:00";
					birthdayL = ResHelper.strToDate(str);
				}
				// When neither marker occurs, birthdayL stays 0 and "0" is stored.
				db.put("birthday", String.valueOf(birthdayL));
			} catch (Throwable t) {
				SSDKLog.b().d(t);
			}
			
			try {
				// Each education entry becomes a JSON object with school_type and background fixed
				// at 0. A year that does not parse as an int is stored as 0, and an empty list
				// writes nothing.
				ArrayList<HashMap<String, Object>> educationList = (ArrayList<HashMap<String, Object>>) resp.get("education");
				JSONArray ret = new JSONArray();
				if (educationList != null) {
					for (int i = 0; i < educationList.size(); i++) {
						JSONObject item = new JSONObject();

						item.put("school_type", 0);
						item.put("school", String.valueOf(educationList.get(i).get("school")));
						item.put("classes", String.valueOf(educationList.get(i).get("class")));
						item.put("background", 0);
						try {
							item.put("year", Integer.parseInt(String.valueOf(educationList.get(i).get("year"))));
						} catch (Throwable e) {
							item.put("year", 0);
						}

						ret.put(item);
					}
					if (ret.length() > 0) {
						db.put("educationJSONArrayStr", ret.toString());
					}
				}
			} catch (Throwable t) {
				SSDKLog.b().d(t);
			}
			
			try {
				JSONArray ret = new JSONArray();
				ArrayList<HashMap<String, Object>> careerList = (ArrayList<HashMap<String, Object>>) resp.get("career");
				
				if (careerList != null) {
					for (int i = 0; i < careerList.size(); i++) {
						JSONObject item = new JSONObject();

						item.put("company", String.valueOf(careerList.get(i).get("company")));
						item.put("dept", String.valueOf(careerList.get(i).get("dept")));

						// start_date joins the year text and the month text and parses the result:
						// beginyear 2005 with beginmonth 3 gives "20053", and an empty month gives
						// "200500". If parsing throws, 0 is stored.
						String beginMonth = String.valueOf(careerList.get(i).get("beginmonth"));
						if (TextUtils.isEmpty(beginMonth)) {
							beginMonth = "00";
						}
						String start_date = String.valueOf(careerList.get(i).get("beginyear"))+beginMonth;
						try {
							item.put("start_date", ResHelper.parseInt(start_date));
						} catch (Throwable e) {
							item.put("start_date", 0);
						}
						
						// end_date is built the same way from endyear and endmonth.
						String endMonth = String.valueOf(careerList.get(i).get("endmonth"));
						if (TextUtils.isEmpty(endMonth)) {
							endMonth = "00";
						}
						String end_date = String.valueOf(careerList.get(i).get("endyear"))+endMonth;
						try {
							item.put("end_date", ResHelper.parseInt(end_date));
						} catch (Throwable e) {
							item.put("end_date", 0);
						}
						
						ret.put(item);
					}
					
					if (ret.length() > 0) {
						db.put("workJSONArrayStr", ret.toString());
					}
				}
			} catch (Throwable t) {
				SSDKLog.b().d(t);
			}
		}

		// Both branches hand the raw response to onComplete under action 8, after any db writes.
		if (listener != null) {
			listener.onComplete(KaiXin.this, 8, resp);
		}
	}

	/**
	 * Copies the shared text into r. When resp holds a data list, it also copies the first entry's
	 * rid, that entry's first picture src if one is present, and the entry map itself.
	 */
	protected f.a filterShareContent(ShareParams sp,
			HashMap<String, Object> resp) {
		f.a r = new f.a();
		r.b = sp.getText();
		if (resp != null) {
			ArrayList<HashMap<String, Object>> arr = (ArrayList<HashMap<String,Object>>) resp.get("data");
			if (arr != null) {
				r.a = String.valueOf(arr.get(0).get("rid"));
				
				HashMap<String, Object> main = (HashMap<String, Object>) arr.get(0).get("main");
				ArrayList<HashMap<String, Object>> ps = (ArrayList<HashMap<String, Object>>) main.get("pics");
				if (ps.size() > 0 && ps.get(0) != null && ps.get(0).get("src") != null) {
					r.d.add(String.valueOf(ps.get(0).get("src")));
				}
				r.g = arr.get(0);
			}
		}
		return r;
	}

	public boolean hasShareCallback() {
		return true;
	}

	/**
	 * Follow and timeline have no API calls here; each reports a cancel, under action 6 and 7
	 * respectively.
	 */
	protected void follow(String uid) {
		if (listener != null) {
			listener.onCancel(this, 6);
		}
	}

	protected void timeline(int count, int page, String uid) {
		if (listener != null) {
			listener.onCancel(this, 7);
		}
	}

	/**
	 * Forwards the caller's URL, method, params and file to apiClient.request. A null or empty map
	 * fails with "response is null", a map holding "error" or "error_code" fails with the map as
	 * JSON, and anything else completes under the caller's action code.
	 */
	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params, HashMap<String, String> file) {
		HashMap<String, Object> resp = apiClient.request(url, method, params, file);
		if (resp != null && resp.size() > 0) {
			if (resp.containsKey("error") || resp.containsKey("error_code")) {
				String e = new Hashon().fromHashMap(resp);
				if (listener != null) {
					listener.onError(this, action, new Throwable(e));
				}
				return;
			}

			if (listener != null) {
				listener.onComplete(this, action, resp);
			}
			
		} else if (listener != null) {
			listener.onError(this, action, new Throwable("response is null"));
		}
	}

	/**
	 * The page number becomes a start offset of page * count: count 20 and page 2 ask from entry
	 * 40. Exceptions rethrown by getFriends are reported under action 2 here.
	 */
	protected void getFriendList(int count, int page, String cursor) {
		try {
			HashMap<String, Object> resp = apiClient.getFriends(count, page * count, cursor);

			if (resp == null) {
				if (listener != null) {
					listener.onError(this, 2, 
							new Throwable(" response is null"));
				}
				return;
			}

			if (resp.containsKey("error")) {
				if (listener != null) {
					String eMsg = new Hashon().fromHashMap(resp);
					Throwable t = new Throwable(eMsg);
					listener.onError(KaiXin.this, 2, t);
				}
				return;
			}

			if (listener != null) {
				listener.onComplete(KaiXin.this, 2, resp);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(KaiXin.this, 2, t);
			}
		}
	}

	/**
	 * Unlike getFriendList, cursor is used directly as the start offset, and every failure returns
	 * null instead of calling the listener.
	 */
	protected HashMap<String, Object> getFollowings(int count, int cursor, String cursor4) {
		try {
			HashMap<String, Object> resp = apiClient.getFriends(count, cursor, cursor4);

			if (resp == null) {
				return null;
			}

			if (resp.containsKey("error")) {
				return null;
			}
			
			// The offset is stored in the response so filterFriendshipInfo can compute the next
			// cursor from it.
			resp.put("current_cursor", cursor);

			return filterFriendshipInfo(2, resp);
		} catch (Throwable t) {
			SSDKLog.b().d(t);
			return null;
		}
	}

	/**
	 * Followers and mutual lists have no request here; both return null.
	 */
	protected HashMap<String, Object> getFollowers(int count, int cursor, String cursor4) {
		return null;
	}

	protected HashMap<String, Object> getBilaterals(int count, int cursor, String cursor4) {
		return null;
	}

	/**
	 * Turns a friends response into one following page: fixed type, platform id and own uid, one
	 * flattened map per non-null user, and a nextCursor. It returns null when total is 0, when
	 * users is missing or empty, or when no entry is kept.
	 */
	protected HashMap<String, Object> filterFriendshipInfo(int type, HashMap<String, Object> res) {
		HashMap<String, Object> r = new HashMap<String, Object>();
		r.put("type", "FOLLOWING");
		r.put("snsplat", getPlatformId());
		r.put("snsuid", db.getUserId());
		
		int currentCursor = (Integer) res.get("current_cursor");
		// total is read through its string form, so a number or numeric text both work. A missing
		// total throws, which getFollowings catches and turns into null.
		int total = Integer.valueOf(String.valueOf(res.get("total")));
		if (total == 0) {
			return null;
		}
		
		Object arrObj = res.get("users");
		if (arrObj == null) {
			return null;
		}
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> arr = (ArrayList<HashMap<String, Object>>) arrObj;
		if (arr == null || arr.size() <= 0) {
			return null;
		}
		
		for (HashMap<String, Object> item : arr) {
			if (item != null) {
				HashMap<String, Object> follower = new HashMap<String, Object>();
				follower.put("snsuid", String.valueOf(item.get("uid")));
				follower.put("nickname", String.valueOf(item.get("name")));
				follower.put("icon", String.valueOf(item.get("logo120")));
				follower.put("gender", String.valueOf(item.get("gender")));
				String s = "http://www.kaixin001.com/home/?uid="+String.valueOf(item.get("uid"));
				follower.put("snsUserUrl", s);
				follower.put("resume", String.valueOf(item.get("intro")));
				
				try {
					String birthday = String.valueOf(item.get("birthday"));
					long birthdayL = 0;
					if (birthday.contains(birthdayShortYearMarker)) {
						String y = birthday.substring(0, birthday.indexOf(birthdayShortYearMarker));
						y = "19" + y;
						
						String monthAndday = birthday.substring(birthday.indexOf(birthdayShortYearMarker)+1);
						String[] arr1 = monthAndday.split(birthdayMonthMarker);
						String m = arr1[0];
						String d = arr1[1].substring(0, arr1[1].length()-1);
						
						String str = y + "-" + m + "-" + d + " 00:00:00";
						birthdayL = ResHelper.strToDate(str);
					} else if (birthday.contains(birthdayYearMarker)) {
						String y = birthday.substring(0, birthday.indexOf(birthdayYearMarker));
						
						String monthAndday = birthday.substring(birthday.indexOf(birthdayYearMarker)+1);
						String[] arr1 = monthAndday.split(birthdayMonthMarker);
						String m = arr1[0];
						String d = arr1[1].substring(0, arr1[1].length()-1);
						
						String str = y + "-" + m + "-" + d + " 00:00:00";
						birthdayL = ResHelper.strToDate(str);
					}
					// The birthday is added whenever its text is non-empty, as 0 when no marker
					// matched.
					if (!TextUtils.isEmpty(birthday)) {
						follower.put("birthday", String.valueOf(birthdayL));
					}
				} catch (Throwable t) {
					SSDKLog.b().d(t);
				}
				
                try {
                    ArrayList<HashMap<String, Object>> educationList = (ArrayList<HashMap<String, Object>>) item.get("education");
                    JSONArray ret = new JSONArray();
                    if (educationList != null) {
                        for (int i = 0; i < educationList.size(); i++) {
                            JSONObject itemEdu = new JSONObject();

                            itemEdu.put("school_type", 0);
                            itemEdu.put("school", String.valueOf(educationList.get(i).get("school")));
                            itemEdu.put("classes", String.valueOf(educationList.get(i).get("class")));
                            itemEdu.put("background", 0);
                            try {
                                // The year is cast directly, so only an Integer in the parsed map
                                // survives; any other type throws and 0 is stored.
                                itemEdu.put("year", (Integer) educationList.get(i).get("year"));
                            } catch (Throwable e) {
                                itemEdu.put("year", 0);
                            }

                            ret.put(itemEdu);
                        }
                        if (ret.length() > 0) {
                            follower.put("educationJSONArrayStr", ret.toString());
                        }
                    }
                } catch (Throwable t) {
                    SSDKLog.b().d(t);
                }
                
                try {
                    JSONArray ret = new JSONArray();
                    ArrayList<HashMap<String, Object>> careerList = (ArrayList<HashMap<String, Object>>) item.get("career");
                    if (careerList != null) {
                        for (int i = 0; i < careerList.size(); i++) {
                            JSONObject itemCareer = new JSONObject();

                            itemCareer.put("company", String.valueOf(careerList.get(i).get("company")));
                            itemCareer.put("dept", String.valueOf(careerList.get(i).get("dept")));

                            String beginMonth = String.valueOf(careerList.get(i).get("beginmonth"));
                            if (TextUtils.isEmpty(beginMonth)) {
                                beginMonth = "00";
                            }
                            String start_date = String.valueOf(careerList.get(i).get("beginyear"))+beginMonth;
                            try {
                                itemCareer.put("start_date", ResHelper.parseInt(start_date));
                            } catch (Throwable e) {
                                itemCareer.put("start_date", 0);
                            }
                            
                            String endMonth = String.valueOf(careerList.get(i).get("endmonth"));
                            if (TextUtils.isEmpty(endMonth)) {
                                endMonth = "00";
                            }
                            String end_date = String.valueOf(careerList.get(i).get("endyear"))+endMonth;
                            try {
                                itemCareer.put("end_date", ResHelper.parseInt(end_date));
                            } catch (Throwable e) {
                                itemCareer.put("end_date", 0);
                            }
                            
                            ret.put(itemCareer);
                        }
                        
                        if (ret.length() > 0) {
                            follower.put("workJSONArrayStr", ret.toString());
                        }
                    }
                } catch (Throwable t) {
                    SSDKLog.b().d(t);
                }
                
				list.add(follower);
			}
		}
		
		if (list == null || list.size() <= 0) {
			return null;
		}
		
		// The cursor has the form offset_done. From cursor 0 with 20 users and total 50 it becomes
		// "20_false"; once the offset reaches or passes total it is total plus "_true", e.g.
		// "50_true".
		currentCursor += list.size();
		String nextCursor = "";
		if (currentCursor >= total) {
			nextCursor = total + "_true";
		} else {
			nextCursor = currentCursor + "_false";
		}
		
		r.put("nextCursor", nextCursor);
		r.put("list", list);
		return r;
	}

}
