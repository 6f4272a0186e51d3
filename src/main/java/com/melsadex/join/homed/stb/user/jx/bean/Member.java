/*
 * Family member record with private fields and accessors. Its one non-trivial method, getIconUrl,
 * picks an icon URL from a size-keyed map according to the sizes the caller names first.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

import java.util.Map;

/**
 * Family member: user_id, user_name, nick_name, is_super_user, show_name,
 * icon_url keyed by size, e.g. {"s": ..., "l": ...}
 * */
public class Member{
		private long user_id;
		private String user_name;
		//是否新增的成员
		private boolean isAdd;
		private String nick_name;
		private int is_super_user;
		private int show_name;
		private Map<String,String> icon_url;
		public long getUser_id() {
			return user_id;
		}
		public void setUser_id(long user_id) {
			this.user_id = user_id;
		}
		public String getUser_name() {
			return user_name;
		}
		public void setUser_name(String user_name) {
			this.user_name = user_name;
		}
		public String getNick_name() {
			return nick_name;
		}
		public void setNick_name(String nick_name) {
			this.nick_name = nick_name;
		}
		public int getIs_super_user() {
			return is_super_user;
		}
		public void setIs_super_user(int is_super_user) {
			this.is_super_user = is_super_user;
		}
		public int getShow_name() {
			return show_name;
		}
		public void setShow_name(int show_name) {
			this.show_name = show_name;
		}
		/**
		 * 获取头像地址
		 * @param prioritys 头像优先考虑的尺寸
		 */
		public String getIconUrl(String ...prioritys){
			// A null map gives null.
			if(icon_url!=null){
				// Sizes are tried in the order given, and the first key present wins. For example,
				// ("m","s") against keys {"s","l"} returns the "s" URL.
				if(prioritys.length>0){
					for(String p : prioritys){
						if(icon_url.containsKey(p)){
							// If the key maps to null, null is returned without trying the later
							// sizes.
							return icon_url.get(p);
						}
					}
					
				}else if(icon_url.values().size()>0){
					return icon_url.values().iterator().next();
				}
			}
			// Reached when the map is null or empty, or when no named size is present.
			return null;
		}
		
		public boolean isAdd() {
			return isAdd;
		}
		public void setAdd(boolean isAdd) {
			this.isAdd = isAdd;
		}
		
		
	}
