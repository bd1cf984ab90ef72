/*
 * Serves named resources packed into numbered chunk files. It uses an index read from the resource
 * "data" when the first open call creates the shared instance. A name's global offset picks the
 * chunk "data.N" and how far into it to skip. Names containing ".lvl" bypass the archive and load
 * as plain class resources, and unknown names give null.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResourceArchive
{
	private int blockSize;
	private static ResourceArchive instance;
	private String path;
	private String[] names;
	private int[] offsets;
	private InputStream stream;

	public ResourceArchive()
	{
		blockSize = 0;
		path = null;
		names = null;
		offsets = null;
		stream = null;
	}

	private ResourceArchive(String var1)
	{
		blockSize = 0;
		path = null;
		names = null;
		offsets = null;
		stream = null;
		path = var1;
		try
		{
			InputStream var2;
			// Index layout: a short entry count, an int chunk size, then a string name and an int
			// offset for each entry.
			short var3 = StreamReader.readShort(var2 = getClass().getResourceAsStream(var1));
			blockSize = StreamReader.readInt(var2);
			names = new String[var3];
			offsets = new int[var3];
			int var4 = 0;
			while (var4 < var3)
			{
				names[var4] = StreamReader.readString(var2);
				offsets[var4] = StreamReader.readInt(var2);
				++var4;
			}
			var2.close();
			return;
		}
		catch (IOException var5)
		{
			return;
		}
	}

	private InputStream openEntry(String var1)
	{
		int var2 = 0;
		while (var2 < names.length)
		{
			// Stored names lack the leading slash that callers pass.
			if (var1.compareTo("/" + names[var2]) == 0)
			{
				// the global offset selects the numbered chunk file and the position inside it
				int var3 = offsets[var2] / blockSize;
				// Example: chunk size 1000 and offset 2500 open "data.2" and skip 500 bytes.
				int var4 = offsets[var2] - blockSize * var3;
				try
				{
					stream = getClass().getResourceAsStream(path + "." + var3);
					// a stream may skip fewer bytes than asked: go on until the entry is reached
					long var5;
					while (var4 > 0 && (var5 = stream.skip(var4)) > 0)
					{
						var4 -= var5;
					}
					return stream;
				}
				catch (Exception var6)
				{
					var6.printStackTrace();
					return null;
				}
			}
			++var2;
		}
		return null;
	}

	public static InputStream open(String var0)
	{
		if (instance == null)
		{
			instance = new ResourceArchive("data");
		}
		if (var0.indexOf(".lvl") >= 0)
		{
			return instance.getClass().getResourceAsStream(var0.trim());
		}
		return instance.openEntry(var0.trim());
	}
}
