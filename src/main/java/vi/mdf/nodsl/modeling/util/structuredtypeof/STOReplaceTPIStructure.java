/*
 * Keeps the replaced artifacts and, computed once in the constructor, the subset whose meta class
 * has a structure sync relation marked to-source-is-type-of. isInReplaceSet checks membership in
 * the collection passed in, which is held by reference rather than copied.
 */
package vi.mdf.nodsl.modeling.util.structuredtypeof;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.impl.MDFRelationInfo;

public class STOReplaceTPIStructure {

  /*
   * The replaced artifacts. This is used to check if an artifact was replaced.
   */
  private Collection<MDFObject> _replacedArtifacts;
  private Collection<MDFObject> _types;

  public STOReplaceTPIStructure(Collection<MDFObject> replacedArtifacts) {
    this._types = new HashSet<>();
    this._replacedArtifacts = replacedArtifacts;
    
    // Example: an artifact whose class has two matching structure sync relations is added twice by
    // filter, but the HashSet keeps it once.
    _types.addAll(filter(replacedArtifacts, MDFRelationInfo::isToSourceIsTypeOf));
  }

  /**
   * @param replacedArtifacts artifacts to filter
   * @param condition         {@link Predicate} to verify against
   *                          {@link MDFRelationInfo}.
   * @return filtered artifacts
   */
  private static Collection<MDFObject> filter(Collection<MDFObject> replacedArtifacts, Predicate<MDFRelationInfo> condition) {
    Collection<MDFObject> filteredArtifacts = new HashSet<>();
    for (MDFObject artifact : replacedArtifacts) {
      MDFRelationInfo[] relationInfos = artifact.mdfGetClass().mdfGetRelationInfos();
      for (MDFRelationInfo relationInfo : relationInfos) {
        // Only structure sync relations reach the predicate; all other relations are skipped
        // whatever the condition says.
        if (relationInfo.isStructureSyncRelation()) {
          if (condition.test(relationInfo)) {
            filteredArtifacts.add(artifact);
          }
        }
      }
    }
    return filteredArtifacts;
  }

  public Collection<MDFObject> getTypes() {
    return _types;
  }

  public boolean isInReplaceSet(MDFObject mdfObject) {
    return _replacedArtifacts.contains(mdfObject);
  }
  
}
