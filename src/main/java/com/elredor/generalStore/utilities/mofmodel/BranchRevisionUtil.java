/*
 * Sets up branch or revision data for a model object whose immediate composite parent has a
 * branch. The branch id comes from the object's container type, or, when there is none, from the
 * composed UUID of a root object.
 */
package com.elredor.generalStore.utilities.mofmodel;

import aquintos.uuid.ComposedUUID;
import aquintos.uuid.ComposedUUIDParser;

import ru.novosoft.mdf.ext.MDFObject;

public class BranchRevisionUtil
{
    public static void initializeBranchAndRevisionInformation(MDFObject object, boolean isInRestore)
    {
        String branchUUID = null;
        // The branch is read from the container only when both the container and its type exist;
        // otherwise the UUID is parsed, and a non-root UUID ends the method with no changes.
        if ((object.mdfGetMDFContainer() != null) && (object.mdfGetMDFContainer().mdfGetContainerType() != null))
        {
            branchUUID = object.mdfGetMDFContainer().mdfGetContainerType().mdfGetBranch();
        }
        else
        {
            final ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(object.getUUID());
            if (!composedUUID.isRoot())
            {
                return;
            }
            branchUUID = composedUUID.getBranchUUID();
        }
        // Nothing is created unless the immediate composite parent itself carries a branch.
        if ((object.refImmediateComposite() != null) && (object.refImmediateComposite().mdfGetBranch() != null))
        {
            createBranch(object, branchUUID, isInRestore);
        }
    }

    private static void createBranch(MDFObject object, String branchUUID, boolean isInRestore)
    {
       // A null branch id leads to an initial revision and variant even during a restore, while a
       // known id creates a branch name only outside a restore.
       if (branchUUID == null)
        {
            // no branch known: create initial revision and variant
            MDFObjectUtil.createInitialRevisionAndVariant(object);
        }
       else if (!isInRestore)
        {
            MDFObjectUtil.createBranchName(object, branchUUID);
        }
    }
}
