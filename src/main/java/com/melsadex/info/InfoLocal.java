/*
 * Collects fields for a local-media tracking message under event code "0108" in a builder shared
 * by all instances and replaced on each construction. Report calls add keys, and commit sends the
 * message.
 */
package com.melsadex.info;

public class InfoLocal
{
    static final String TAG = "[iPanelICLibrary]" + InfoLocal.class.getSimpleName();
    static TrackMessage.Builder mBuilder;
     public InfoLocal()
     {
         mBuilder = TrackMessage.build("0108");
     }
     public void reportPlay_type(String  type)
     {
         mBuilder.add("T", type);
     }
     
     public void reportMedia_type(String  type)
     {
         mBuilder.add("MT", type);
     }
     
     public void reportMedia_name(String  name)
     {
         mBuilder.add("MN", name);
     }

     public void reportMedia_Code(String mediaCode)
     {
           mBuilder.add("S", mediaCode);
     }
     
     public void reportStatus()
     {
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
