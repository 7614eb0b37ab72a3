/*
 * Native extension entry point that returns a new AgoraANEContext for any requested context type;
 * initialize and dispose do nothing.
 */
package com.taldezo.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class AgoraANEExtension implements FREExtension
{

	public AgoraANEExtension()
	{
	}
	
	@Override
	public FREContext createContext(String contextType) {
		return new AgoraANEContext();
	}

	@Override
	public void dispose() {

	}

	@Override
	public void initialize() {

	}

}
