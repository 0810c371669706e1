/*
 * Encodes the current millisecond time as a base-62 notice. On check, it ends the process when a
 * notice decodes to a time more than one day ahead of now. A null notice always ends it.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.log.Log;
import aquintos.utilities.Base62Utilities;

public class HeaderUtilities
{
	public final static String createNotice()
	{
		return Base62Utilities.toBase62(System.currentTimeMillis());
	}


	public final static void checkNotice(final String notice)
	{
		long _timeMillis = (notice == null) ? Long.MAX_VALUE : Base62Utilities.parseBase62(notice);
		// One day is 24*60*60*1000 = 86,400,000 ms of tolerance added to the current clock.
		long timeMillisNow = (System.currentTimeMillis() + (24 * 60 * 60 * 1000));
		if (_timeMillis > timeMillisNow)
		{
			Log.printInfoText(new StringBuilder("Error").append("-Code ").append("577").toString());
			System.exit(-5);
		}
	}
}
