package led.debug.source;

/**
 * Where a component's definition stands in its source file.
 */
public class SourceLocation
{
	private final String fileId;
	private final int line;
	private final int column;

	public SourceLocation(String fileId, int line, int column)
	{
		this.fileId = fileId;
		this.line = line;
		this.column = column;
	}

	@Override
	public String toString()
	{
		return fileId + ":" + line + ":" + column;
	}
}
