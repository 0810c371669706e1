/*
 * Trims the clone environment's pending association map in place. Each entry maps an object being
 * cloned to a set of association names; every name whose relation is not multiple at the source
 * end is dropped from that set.
 */
package vi.mdf.nodsl.modeling.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import ru.novosoft.mdf.impl.CloneEnvironment;
import ru.novosoft.mdf.impl.MDFRelationInfo;

/**
 * Removes relations from <code>CloneEnvironment#_openAssociationMap</code> that do not have multiple relation ends
 * at the source.
 *
 */
public class MultipleAssociationsEndFilter implements IAssociationFilter
{

    @Override
    public void filterAssociationsEnd(MDFOutermostPackage mdfOutermostPackage, CloneEnvironment cloneEnv)
    {
        Set<Entry<MDFObject, Set<String>>> entrySet = ((Map<MDFObject, Set<String>>) cloneEnv._openAssociationMap).entrySet();

        for (Entry<MDFObject, Set<String>> entry : entrySet)
        {
            final MDFObject objectToClone = entry.getKey();
            final Set<String> assNameSet = entry.getValue();

            // Names are removed through the iterator, because removing them from the set during
            // the loop would break the iteration.
            Iterator<String> it = assNameSet.iterator();

            while (it.hasNext())
            {
                String assName = it.next();
                MDFRelationInfo relationInfo = objectToClone.mdfGetClass().mdfGetRelationInfo(assName);
                // The relation info is looked up on the object's own class by association name,
                // and only its source-end multiplicity decides whether the name stays.
                boolean isMultiple = relationInfo.isToSourceMultiple();
                if (!isMultiple)
                {
                    it.remove();
                }
            }
        }
    }
}
