package vi.mdf.nodsl.modeling.util.xmi.helper;

/**
 * Flags that can be used to configure some mdf file reader details
 * 
 */
public class MDFXMIFileReaderFlags
{
   /**
    * All flags default to false. The ignore-newest-revision flag has no initializer but gets
    * Java's default false. The reader consults the fix-revision-branch and ignore-newest-revision
    * flags only when it builds a content handler, so changing them later does not affect a handler
    * that already exists. The evaluate flag is checked on every element.
    */
   private boolean _readModelFromCache = false;
   private boolean _fixRevisionBranch = false;
   private boolean _ignoreNewestRevisionFlag;
   private boolean _evaluate = false;
   private boolean _robustMode = false;

   /**
    * @return <code>true</code> if the model should be read from a fast cache.
    */
   public boolean isReadModelFromCache()
   {
      return _readModelFromCache;
   }

   /**
    * @param readModelFromCache
    *           set to <code>true</code> when the model should be read from a fast cache.
    */
   public void setReadModelFromCache(final boolean readModelFromCache)
   {
      _readModelFromCache = readModelFromCache;
   }

   /**
    * Whether the resulting model must correspond to the tips of existing model versions / change
    * IDs.
    * 
    * @return whether to ensure a model being a tip and staying on the tip or not
    */
   public boolean isFixRevisionBranch()
   {
      return _fixRevisionBranch;
   }

   /**
    * Sets whether the resulting model must correspond to the tips of existing model versions /
    * change IDs.
    * 
    * @param fixRevisionBranch
    *           corresponding reader flag
    */
   public void setFixRevisionBranch(final boolean fixRevisionBranch)
   {
      _fixRevisionBranch = fixRevisionBranch;
   }

   /**
    * Whether the <i>newest revision</i> attribute is ignored when reading.
    * 
    * @return whether or not
    */
   public boolean isIgnoreNewestRevisionFlag()
   {
      return _ignoreNewestRevisionFlag;
   }

   /**
    * Sets the <i>IgnoreNewestRevision</i> flag for the reader.
    * 
    * @param ignoreNewestRevisionFlag
    *           The value of the actual flag you intend to set
    */
   public void setIgnoreNewestRevisionFlag(final boolean ignoreNewestRevisionFlag)
   {
      _ignoreNewestRevisionFlag = ignoreNewestRevisionFlag;
   }

   /**
    * @return <code>true</code> if the file is read only for evaluation purposes.
    */
   public boolean isEvaluate()
   {
      return _evaluate;
   }

   /**
    * @param evaluate
    *           set to <code>true</code> when the file is read only for evaluation purposes.
    */
   public void setEvaluate(final boolean evaluate)
   {
      _evaluate = evaluate;
   }

   /**
    * Whether the robust mode is active, in which the reader skips model elements with invalid
    * content.
    * 
    * @return whether the robust mode is active or not
    */
   public boolean isRobustMode()
   {
      return _robustMode;
   }

   /**
    * Activates the robust mode which results in that the reader will skip
    * model elements with invalid content.
    * 
    * @param robustMode
    *           activates the mode when set to true, otherwise the mode is deactivated
    */
   public void setRobustMode(final boolean robustMode)
   {
      _robustMode = robustMode;
   }
}
