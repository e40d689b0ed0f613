package mue;

/**
 * Unchecked exception with an optional message, so callers need not declare it.
 */
class NoDataException extends RuntimeException
{
	public NoDataException()
	{
		super();
	}
	
	public NoDataException(String msg)
	{
		super(msg);
	}
}
