package com.norbetor.pharo.design;

/**
 * Callback interface to start custom progress indicator.<br><br>Interface for tracking the progress of an asynch
 * operation.
 * 
 */
public interface IProgressNotify
{
	/**
	 * Updates the progress of an communications or other asynch operation that directly affects a views state.
	 * 
	 * @param progress Progress indicator. A positive value indicates a completion percentage, with a maximum value of
	 * 100. Negative values describe states that are happen at the beginning of an asynch operations. Definitions:
	 * <ul>
	 * <li>-1 signals the start of an asynch operation. Should reset background or animation characteristics.</li>
	 * </ul>
	 */
	public void updateProgress (int progress);

    /**
     * Reports an error of an communications or other asynch operation that directly affects a views state.
     * 
     * @param error A positive message number or constant to indicate the type of error.
     */
    public void updateError(int error);
 }
