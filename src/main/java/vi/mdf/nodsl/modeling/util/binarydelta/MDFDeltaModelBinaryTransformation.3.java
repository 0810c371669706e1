package vi.mdf.nodsl.modeling.util.binarydelta;
import aquintos.deltamodel.DeltaModelMergeResult;
import aquintos.deltamodel.DeltaModelMergeResult.MergeStatus;
import aquintos.deltamodel.IDeltamodelTransformation;
import aquintos.deltamodel.NoReadAccessProxiesToResolve;
import aquintos.deltamodel.data.IBinaryModelWrapper;
import aquintos.deltamodel.io.IBinaryReader;
import aquintos.deltamodel.io.UUIDInvisibleToParentUUID;
import aquintos.log.Log;
import aquintos.mdf.bridge.IMDFModelBridge;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import ru.novosoft.mdf.ext.MDFAutoCloseable;
import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.binarydelta.replace.ReplacedArtifacts;

public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel>
{
	private ReplacedArtifacts _replacedArtifacts = new ReplacedArtifacts();

	private Collection<UUIDInvisibleToParentUUID> _noReadAccessUUIDs;

	private HashSet<String> _xmiidsOfNoReadAccessObjects;

	private boolean _logRevert;

	private RevertEnvironment _revertEnvironment = null;

	private NoReadAccessProxiesToResolve _noReadAccessProxiesToResolveAfterwards = new NoReadAccessProxiesToResolve();

	private Map<Object, Map<String, Set<Object>>> _lostRelations = new HashMap<>();

	private static boolean SET_RECREATION_FLAG = true;

	// Merges the binary delta model into the outermost package step by step and records the merge status.
	private DeltaModelMergeResult<MDFDeltamodel> revertInternal(IProgressMonitor p_progressMonitor,
	    IBinaryModelWrapper p_binaryModelWrapper, MDFOutermostPackage p_outermost, RevertEnvironment p_revertEnvironment)
	    throws IOException
	{
		_lostRelations.clear();

		if (_logRevert)
			Log.printInfoText("Start of MDFDeltaModelBinaryTransformation.revertInternal"); //$NON-NLS-1$
		// Both sets are fresh for each call, so results from an earlier merge do not leak in.
		_noReadAccessUUIDs = new aquintos.utilities.collections.HashSet<UUIDInvisibleToParentUUID>();
		_xmiidsOfNoReadAccessObjects = new HashSet<String>();

		DeltaModelMergeResult<MDFDeltamodel> deltaModelMergeResult;
		IMDFModelBridge<?, ?, ?> _mdfModelBridge = p_outermost.getModelBridge();

		IInternalMDFOutermostPackage outermost = (IInternalMDFOutermostPackage) p_outermost;

		// The count is taken only when the root check after the merge will run.
		int mainRootCountBeforeMerge = (_revertEnvironment._logMultipleRootsAfterMerge) ? outermost.getRoots().size() : 0;

		MDFDeltamodel deltaModel = _revertEnvironment._deltaModel;

		boolean successfulMerge = false;
		deltaModelMergeResult = new DeltaModelMergeResult<MDFDeltamodel>(deltaModel);

		IBinaryReader binaryReader = p_binaryModelWrapper.createReader();
		try
		{
			// Merging mode stays on only while changes are not being collected. It is closed
			// before the outer finally finishes the reader.
			try (MDFAutoCloseable c = outermost.execWithIsMerging(!p_revertEnvironment._collectModelChanges))
			{
				if (p_progressMonitor.isCanceled())
				{
					// Nothing has been read yet, so the model is known to be unchanged.
					deltaModelMergeResult.setMergeStatus(MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);
					return deltaModelMergeResult;
				}
				binaryReader.readModelInfo();

				// The next free id is taken over even for an empty binary model.
				outermost.updateNextFreeNumericID(p_binaryModelWrapper.getNextFreeArtifactId());

				if (p_binaryModelWrapper.isEmpty())
				{
					deltaModelMergeResult.setMergeStatus(MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED);
				}
				else
				{
					// The current flags are saved so the finally can put them back.
					int objectStatusFlagConsideredForUndo = outermost.getObjectStatusFlagConsideredForUndo();

					try
					{
						// These flags are added only for the duration of this merge.
						if (p_revertEnvironment._revertWithRecreatedLocally && SET_RECREATION_FLAG)
							outermost.addObjectStatusFlagConsideredForUndo(8192);
						outermost.addObjectStatusFlagConsideredForUndo(32);

						binaryReader.readStringsByteArray();

						_replacedArtifacts.clearChangedOrAddedObjects();
						handleCheckoutHintsObjects(binaryReader, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							// A cancel after the first merge step returns from inside the try, so
							// the finally below still restores the flags and sets the status. That
							// status is MERGE_FAILED_MODEL_CHANGED if the delta model has content,
							// otherwise MERGE_FAILED_MODEL_UNCHANGED.
							return deltaModelMergeResult;
						}

						mergeObjects(binaryReader, p_revertEnvironment, _mdfModelBridge, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						mergeRelations(binaryReader, p_revertEnvironment, outermost, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						mergeVariants(binaryReader, _mdfModelBridge, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						mergeContextMappings(binaryReader, _mdfModelBridge, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						handleImplicitCheckedInObjects(binaryReader, deltaModel, _mdfModelBridge);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						if (p_revertEnvironment._enableLRSCalculation)
							handleAdditionalLRS(deltaModel, p_outermost);

						doNecessaryMorphToRevisionBranch(_mdfModelBridge, deltaModel);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						mergeUuidToXmiidPairs(binaryReader, _mdfModelBridge);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						handleChangedAuthority(deltaModel.getUUIDsOfCreatedObjects(), p_outermost);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						handleIsNewFlag(p_outermost);

						removeNoReadAccessObjects(outermost);

						if (p_progressMonitor.isCanceled())
						{
							return deltaModelMergeResult;
						}

						if (deltaModel.existContent() == false)
							deltaModel = null;

						if (_revertEnvironment._logMultipleRootsAfterMerge)
						{
							if (!outermost.isTemporaryOutermost())
							{
								Set<MDFObject> rootsAfterMerge = outermost.getRoots();
								int rootCountAfterMerge = rootsAfterMerge.size();
								// This logs only when the root count grew, except for going from
								// zero to one. For example, 2 before and 3 after is logged, 0
								// before and 1 after is not, and 3 before and 2 after is not.
								if (!(mainRootCountBeforeMerge == 0 && rootCountAfterMerge == 1) &&
								    !(rootCountAfterMerge <= mainRootCountBeforeMerge))
								{
									Log.errorMessage(
									    "Multiple roots exist after merging delta model. Result may not be correct. Before merge: {0}, after merge: {1}", //$NON-NLS-1$
									    mainRootCountBeforeMerge, rootCountAfterMerge);
								}
								// An empty outermost package that is still empty after the merge
								// means nothing was attached as a root.
								if (mainRootCountBeforeMerge == 0 && rootsAfterMerge.isEmpty())
								{
									Log.errorMessage("No roots exist after merging delta model. Result is incorrect."); //$NON-NLS-1$
								}
							}
						}

						// This is reached only when every step ran without cancel or exception,
						// and it is the only way the finally reports MERGE_SUCCESS.
						successfulMerge = true;
					}
					catch (UnsupportedEncodingException e)
					{
						Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.exception.encodingFailed"), e); //$NON-NLS-1$
					}
					catch (Exception e)
					{
						Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.exception.unexpectedError"), e); //$NON-NLS-1$
					}
					finally
					{
						// This restores the flag set saved before the merge on every exit
						// (success, cancel or caught exception), so the added flags never outlive
						// this merge.
						outermost.setObjectStatusFlagConsideredForUndo(objectStatusFlagConsideredForUndo);
						if (successfulMerge)
						{
							deltaModelMergeResult.setNoReadAccessProxiesToResolve(_noReadAccessProxiesToResolveAfterwards);
							deltaModelMergeResult.setMergeStatus(MergeStatus.MERGE_SUCCESS);
						}
						else if (deltaModel != null && deltaModel.existContent())
							deltaModelMergeResult.setMergeStatus(MergeStatus.MERGE_FAILED_MODEL_CHANGED);
						else
							deltaModelMergeResult.setMergeStatus(MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);
					}
				}
				deltaModelMergeResult.setLostRelations(_lostRelations);
			}
		}
		finally
		{
			_lostRelations.clear();
			if (binaryReader != null)
			{
				try
				{
					binaryReader.finish();
				}
				catch (IOException e)
				{
					// A failure to finish the reader is logged and does not change the returned
					// status.
					Log.logException("", e); //$NON-NLS-1$
				}
			}
		}

		if (_logRevert)
		{
			Log.printInfoText("End of MDFDeltaModelBinaryTransformation.revertInternal: {0}", deltaModelMergeResult.getMergeStatus()); //$NON-NLS-1$
		}
		return deltaModelMergeResult;
	}
}
