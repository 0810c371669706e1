package com.elredor.generalStore.utilities.mofmodel;

import com.elredor.generalStore.model.GModelBridgeException;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFOutermostPackage;

/**
 * Interface which provides a method to create an MDFObject by a provided classifier.
 *
 * @param <C> the type of the classifier
 */
public interface IMDFObjectCreatorReplaceClassifier<C> {
  /**
   * The new object is created in the given package and may fail with a bridge exception.
   */
  public MDFObject create(MDFOutermostPackage outermostpackage, C classifier) throws GModelBridgeException;


  /**
   * The string is taken as a classifier name and resolved by the package's bridge.
   */
  public static IMDFObjectCreatorReplaceClassifier<String> byStringClassifier() {
    return (MDFOutermostPackage outermostpackage, String classifier) -> outermostpackage.getBridge().createMDFObjectByName(classifier);
  }
  
  /**
   * The class is the interface type that the package instantiates.
   */
  public static IMDFObjectCreatorReplaceClassifier<Class<? extends MDFObject>> byClass() {
    return (MDFOutermostPackage outermostpackage, Class<? extends MDFObject> interfaceClass) -> outermostpackage.create(interfaceClass);
  }
}
