package ru.novosoft.mdf.ext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.datatypes.CommitUUID;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReference;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;

/**
 * Stand-in for the host's primitive types of attributes. Each names the Java class its values
 * have (a primitive class for unboxed types).
 */
public enum MDFPrimitiveType {
  STRING(String.class),
  /** Multi-line text. */
  TEXT(String.class),
  /** A number kept as its text. */
  NUMBER(String.class),
  /** A file path kept as text. */
  FILE(String.class),
  /** A colour kept as text. */
  RGB(String.class),
  BOOLEAN(boolean.class),
  BOXED_BOOLEAN(Boolean.class),
  BYTE(byte.class),
  BOXED_BYTE(Byte.class),
  SHORT(short.class),
  BOXED_SHORT(Short.class),
  INTEGER(int.class),
  /** An int shown in hexadecimal. */
  HEXADECIMAL(int.class),
  /** An int shown in octal. */
  OCTAL(int.class),
  /** An int shown in binary. */
  BINARY(int.class),
  BOXED_INTEGER(Integer.class),
  LONG(long.class),
  BOXED_LONG(Long.class),
  FLOAT(float.class),
  BOXED_FLOAT(Float.class),
  DOUBLE(double.class),
  BOXED_DOUBLE(Double.class),
  DATE(Date.class),
  SIMPLEDATE(SimpleDate.class),
  RICH_TEXT(MDFRichText.class),
  BIG_INTEGER(BigInteger.class),
  BIG_DECIMAL(BigDecimal.class),
  ISOLOCALE(Locale.class),
  COMMIT_MODEL_VERSION(CommitUUID.class),
  MODEL_ARTEFACT_REFERENCE_ID(ModelArtefactReferenceID.class),
  OPTIONAL_MODEL_ARTEFACT_REFERENCE_ID(ModelArtefactReferenceID.class),
  MODEL_ARTEFACT_REFERENCE(ModelArtefactReference.class),
  /** A reference to a model object held as an attribute. */
  MDFOBJECT(MDFObject.class);

  private final Class<?> _implementationClass;

  MDFPrimitiveType(Class<?> implementationClass) {
    _implementationClass = implementationClass;
  }

  /** The Java class of the attribute's values. */
  public Class<?> getImplementationClass() {
    return _implementationClass;
  }
}
