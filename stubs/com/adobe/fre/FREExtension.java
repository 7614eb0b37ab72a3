// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre), which the AIR runtime provides
// on a device. Only the members that this project calls.
package com.adobe.fre;

public interface FREExtension {
    FREContext createContext(String contextType);

    void dispose();

    void initialize();
}
