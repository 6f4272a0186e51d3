/*
 * Collects fields for a local-app tracking message under event code "0133". The static builder is
 * shared by all instances and replaced by each constructor, so build an instance before reporting
 * and then commit to send.
 */
package com.melsadex.info;

public class InfoLocalApp
{
    static final String TAG = "[iPanelICLibrary]" + InfoLocalApp.class.getSimpleName();
    static TrackMessage.Builder mBuilder;
    public InfoLocalApp()
    {
    	mBuilder = TrackMessage.build("0133");
    }

    public void reportApp_id(String appId)
    {
        mBuilder.add("ID", appId);
    }
    
    public void reportName(String  name)
    {
        mBuilder.add("N", name);
    }
    
    public void reportUrl(String  url)
    {
        mBuilder.add("U", url);
    }

    public void reportApp_scene(String scene)
    {
          mBuilder.add("SC", scene);
    }

    public void reportInput(String input)
    {
          mBuilder.add("I", input);
    }

    /**
     * Adds any key the fixed methods do not cover.
     */
    public void reportOtherData(String key,String val)
    {
    	  mBuilder.add(key, val);
    }
    
    public void commit()
    {
         mBuilder.send();
    }
}
