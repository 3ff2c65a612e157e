package com.norbetor.pharo.design;

/**
 * Callback interface to inform bookmark object of changes in state.
 *
 */
public interface IBookmarkNotify
{
	/**
	 * Informs the bookmark client when a state variable has changed.
	 * 
	 * @param alias The data (XML) alias.
	 * @param subAlias A qualifying sub alias, such as the actual data that was modified.
	 */
	public void bookmarkChange(String alias, int subAlias);
}
