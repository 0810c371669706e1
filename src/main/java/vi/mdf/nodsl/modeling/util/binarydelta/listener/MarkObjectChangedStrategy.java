package vi.mdf.nodsl.modeling.util.binarydelta.listener;

import com.elredor.generalStore.model.GMDObject;

import ru.novosoft.mdf.ext.MDFObject;

/**
 * the only thing this strategy will do is to mark changed objects as changed
 */
public class MarkObjectChangedStrategy implements IChangeStrategy 
{
	/**
	 * Only GMDObjects are marked; the flag is only ever set here, never cleared.
	 */
	public void handleChangedArtifact(MDFObject changedArtifact) 
	{
		if (changedArtifact instanceof GMDObject)
			((GMDObject)changedArtifact).setChanged(true);
	}
}
