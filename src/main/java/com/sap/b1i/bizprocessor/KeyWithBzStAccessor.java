package com.sap.b1i.bizprocessor;

/**
 * Extension of <code>MultiStringKey</code> for providing
 * a BizStoreAccessor valid during the lifetime of the key.
 * Use the execute method of <code>BizStoreAccessor</code> for
 * getting one.
 * 
 * 
 * @see MultiStringKey
 * @see BizStoreAccessor
 */
class KeyWithBzStAccessor extends MultiStringKey {
	
	/**
	 * Null when built from a key string alone or after invalidateAccessor.
	 */
	private BizStoreAccessor accessor = null;

	/** Create new KeyWithBzStAccessor containing only an accessor.
   */
	KeyWithBzStAccessor(BizStoreAccessor accessor) {
		this.accessor = accessor;
	}


  /** Create new KeyWithBzStAccessor with given accessor and strings.
   * @param strings The strings: contents is copied.
   */
	KeyWithBzStAccessor(String[] strings, BizStoreAccessor accessor) {
		super(strings);
		this.accessor = accessor;
	}

	/** Create new KeyWithBzStAccessor with values from MultiStringKey and 
	 * given accessor.
	 * 
	 * @param key Strings delivered by this instance are used.
	 * 
	 */	
	KeyWithBzStAccessor(MultiStringKey key, BizStoreAccessor accessor) {
		super(key);
		this.accessor = accessor;
	}

	/** Create new KeyWithBzStAccessor by use principles of MultiStringKey.
		*/
	KeyWithBzStAccessor(String keyStr) {
		// Leaves the accessor null.
		super(keyStr);
	}
	
	BizStoreAccessor getAccessor() {
		return this.accessor;
	}
	
	/**
	 * Drops the reference once the accessor is no longer valid, for example after a pool lookup,
	 * so a key kept in a pool does not hold it.
	 */
	void invalidateAccessor() {
		accessor = null;
	}
	
	public String toString() {
		StringBuffer ret = 
			new StringBuffer("(KeyWithBzStAccessor\n");
		ret.append(super.toString());
		ret.append("\n");
		// A null accessor is printed as "accessor=null" rather than failing.
		if (accessor == null) {
			ret.append("accessor=null");
		}
		else {
			ret.append(accessor.toString());
		}
		ret.append("\nKeyWithBzStAccessor)");
		return ret.toString();
	}

}
