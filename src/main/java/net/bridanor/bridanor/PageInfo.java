/*
 * Holds a page's details parsed from a JSON object whose keys vary, with several alternative names
 * for the same value. populate reads each key in its own try block, so a missing or mistyped key
 * leaves the current value, and a later key overwrites an earlier one. The order of the blocks
 * therefore sets which name wins. populate can be called again to merge newer values into the same
 * object. matchesQuery does a case-insensitive text search over title and description.
 */
package net.bridanor.bridanor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageInfo {
    public int id=0;
    public String name="";
    public String title = "";
    public String description = "";
    public boolean approval = false;
    public boolean muted = false;
    public boolean isMember = false;
    public boolean notifications = true;

    public String owner = "";
    public int ownerUid = 0;
    public int memberCountChange = 0;
    public int avatarId = 0;
    public int coverId = 0;
    public int role = 0;
    /**
     * Stays null until populate reads a tags array.
     */
    public String[] tags;
    public int memberCount = 0;
    public int newMessages = 0;
    public int memberRequests = 0;
    public boolean restricted = false;
    public String code = "";


    public JSONArray tagsJson = new JSONArray();

    public PageInfo(JSONObject object) {
        populate(object);

    }


    public void populate(JSONObject values) {

        // A null object leaves every field at its default.
        if (values == null) {
            return;
        }
        try {
            id = values.getInt("id");
        } catch (Exception e) {
        }

        try {
            // pageId overrides id when both are present.
            id = values.getInt("pageId");
        } catch (Exception e) {
        }

        // Precedence is pageName over title over name: {"name":"A","title":"B"} yields title B.
        try {
            title = values.getString("name");
        } catch (Exception e) {
        }

        try {
            title = values.getString("title");
        } catch (Exception e) {
        }


        try {
            title = values.getString("pageName");
        } catch (Exception e) {
        }

        try {
            description = values.getString("description");
        } catch (Exception e) {
        }

        try {
            owner = values.getString("pageOwner");
        } catch (Exception e) {
        }
        try {
            approval = ApiClient.toBoolean(values.get("approval"));
        } catch (Exception e) {
        }
        // settings.approval, when readable, overrides a top-level approval.
        if (values.has("settings")) {
            try {
                approval = ApiClient.toBoolean(values.getJSONObject("settings").get("approval"));
            } catch (Exception e) {
            }
        }

        try {
            muted = ApiClient.toBoolean(values.get("muted"));
        }catch (Exception e) {

        }


        try {
            ownerUid = values.getInt("pageOwnerUid");
        } catch (Exception e) {
        }

        // Precedence is bannerPhotoId over banner over cover.
        try {
            coverId = values.getInt("cover");
        } catch (Exception e) {
        }

        try {
            coverId = values.getInt("banner");
        } catch (Exception e) {
        }


        try {
            coverId = values.getInt("bannerPhotoId");
        } catch (Exception e) {
        }
        // Precedence is avatarPhotoId over pageAvatarId over avatar.
        try {
            avatarId = values.getInt("avatar");
        } catch (Exception e) {
        }
        try {
            avatarId = values.getInt("pageAvatarId");
        } catch (Exception e) {
        }
        try {
            avatarId = values.getInt("avatarPhotoId");
        } catch (Exception e) {
        }
        try {
            memberCount = values.getInt("count");
        } catch (Exception e) {
        }
        // memberCount overrides count.
        try {
            memberCount = values.getInt("memberCount");
        } catch (Exception e) {
        }

        try {
            memberCountChange = values.getInt("change_in_member_count");
        } catch (Exception e) {
        }


        try {
            role = values.getInt("role");
        } catch (Exception e) {
        }

        try {
            // tagsJson is replaced before the loop, so it reflects the new array even if filling
            // tags stops partway.
            tagsJson = values.getJSONArray("tags");
            tags =  new String[tagsJson.length()];


            for(int n=0;n<tagsJson.length();n++) {
                tags[n] = tagsJson.getString(n);
            }

        } catch (Exception e) {
        }

        try {
            newMessages = values.getInt("newMessages");
        } catch (Exception e) {
        }

        try {
            memberRequests = values.getInt("memberRequests");
        } catch (Exception e) {
        }

        // A role inside memberInfo overrides the top-level role, and isMember is set to false when
        // memberInfo has no isMember key.
        if(values.has("memberInfo")) {
            try {
                JSONObject mi = values.getJSONObject("memberInfo");
                try {
                    role = mi.getInt("role");
                } catch (Exception e) {
                }

                if(mi.has("isMember")) {
                    isMember = ApiClient.toBoolean(mi.get("isMember"));
                }else{
                    isMember = false;
                }
            } catch (Exception e) {
            }
        }

        // Only the value 1 changes anything, and it only sets true; other values never reset
        // isMember. Example: memberInfo.isMember false plus userIsMember 1 ends as true.
        if(values.has("userIsMember")) {
            try {
                int m = values.getInt("userIsMember");

                if(m==1) {
                    isMember = true;
                }
            } catch (Exception e) {
            }
        }

        if(values.has("isMember")) {
            try {
                int m = values.getInt("isMember");

                if(m==1) {
                    isMember = true;
                }
            } catch (Exception e) {
            }
        }

        if(values.has("code")) {
            try {
                code = values.getString("code");
            } catch (Exception e) {
            }
        }

    }

    /**
     * True when the query occurs anywhere in title or description, ignoring case; the startsWith
     * checks are covered by the contains checks, and an empty query matches every page.
     */
    public boolean matchesQuery(String query) {
        if(title.toLowerCase().startsWith(query.toLowerCase())) {
            return true;
        }else if(title.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }else if(description.toLowerCase().startsWith(query.toLowerCase())) {
            return true;
        }else if(description.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // Prints title under the label name.
        return "Page:(id="+id+";name="+title+")";
    }


}
