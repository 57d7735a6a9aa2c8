/*
 * Supplies German text for a resource key through a key/value table that the constructor fills.
 */
package com.amazon.audible.krx.resources;

import com.amazon.kindle.util.KindleResourceBundle2;

public class AudibleReaderPluginResources_de extends KindleResourceBundle2{
    public AudibleReaderPluginResources_de(){
    	this.CONTENTS_DEFAULT = new Object[][]{
    	         {"switch.to.listening", "Zum H\u00f6rbuch wechseln"},
    	 	            };
   	}
}
