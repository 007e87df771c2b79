package com.belraro.common.concepts;

/**
 * Outcome of an operation. Callers such as Troubleshooter check success() and show errorText()
 * only when it is false.
 */
public interface Result {

	/**
	 * Did the requested operation succeed right ?
	 * 
	 * @return if the operation was successful
	 */
	public boolean success();

	/**
	 * If the operation did not succeed, what is the error text ?
	 * 
	 * @return if there was a problem, what it was
	 */
	public String errorText();

	/**
	 * Was the operation only partially successful ? Some results might be missing,
	 * other may be there.
	 * 
	 * @return if the operation was only a partial success
	 */
	public boolean partial();

	/**
	 * If the operation was partially successful, how many entries are missing ?
	 * 
	 * @return how many entries are missing
	 */
	public int partialEntriesNum();

}
