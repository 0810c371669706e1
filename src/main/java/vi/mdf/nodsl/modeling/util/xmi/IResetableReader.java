/*
 * Adds a reset method to IReader.
 */
package vi.mdf.nodsl.modeling.util.xmi;

import aquintos.utilities.fileaccess.IReader;

public interface IResetableReader extends IReader 
{
	public void reset();
	
}
