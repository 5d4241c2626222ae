package com.ef.grid.jobcache;

/**
 * 
 * 
 * Version of the jobcache
 *         
 */
public final class Version {
	// the version
    private static final String CURRENT_VERSION = "1.0";

	/**
	 * Private so the class holds only static members and is never instantiated.
	 */
	private Version() {
    }
    
    /**
     * Return the current jobcache version as String
     * 
     * @return the current version
     */
    public static String getCurrent() {
		return CURRENT_VERSION ;
	}
    
    /**
	 * Compares the current version (class property) with the input one and returns
	 * true if the class version is newer/greater than the input one
	 * @param ver the version to evaluate against to
	 * @return true if class version is newer than ver, false otherwise
	 * @throws VersionException in case of comparison parsing error
	 */
    public static boolean isNewerThan (String ver) throws VersionException {
    	try {
        	// Compared as floats, so "0.9" gives true and "1" gives false because it equals 1.0. A
        	// null or non-numeric ver throws, and that is wrapped in a VersionException.
        	return Float.valueOf(CURRENT_VERSION) > Float.valueOf(ver) ;
        } catch (Exception e) {
			throw new VersionException ("Error comparing version ("+ver+") with ("+CURRENT_VERSION+"): " + e.getMessage(),e) ;
        }
    }
    
}
