/*
 * Converts the text form of a model attribute value into the Java object that attribute holds. The
 * conversion is chosen from the attribute's primitive type, and attributes with no primitive type
 * are handled only when they are enum-typed. parseAttributeValue is the public entry point, and a
 * null text is sent to getDefaultAttributeValue, which asks the owning object for its initial
 * value. The private helpers build enum and rich-text values through the object's outermost
 * package and parse dates with an ISO 8601 retry. Attributes that match neither a known primitive
 * type nor an enum type raise IllegalArgumentException.
 */
package com.elredor.generalStore.utilities.mofmodel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import javax.jmi.reflect.RefEnum;

import ru.novosoft.mdf.ext.MDFObject;
import ru.novosoft.mdf.ext.MDFPrimitiveType;
import ru.novosoft.mdf.impl.MDFAttributeInfo;
import ru.novosoft.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.util.MDFPrimitiveTypeFactory;

public class AttributeParser
{
    /**
     * Returns the converted value, or the attribute's default when attributeValue is null; the
     * numeric cases let the wrapper and big-number parsers throw NumberFormatException on
     * unreadable text, for example Integer.valueOf("12a").
     */
    public static Object parseAttributeValue(final MDFObject artifact, final MDFAttributeInfo attribute, final String attributeValue)
    {
        MDFPrimitiveType primitiveType = attribute.getPrimitiveType();
        Object result;
        // A null text means no value was given, so the default is used instead of parsing
        // anything.
        if (attributeValue == null)
        {
            result = getDefaultAttributeValue(artifact, attribute, primitiveType);
        }
        else if (primitiveType != null)
        {
            switch (primitiveType)
            {
            case STRING:
            case TEXT:
            case NUMBER:
            case FILE:
            case RGB:
                // These types keep their text unchanged, so a NUMBER value stays a String rather
                // than becoming a numeric object.
                result = attributeValue;
                break;
            case BOOLEAN:
            case BOXED_BOOLEAN:
                // Boolean.valueOf yields true only for "true" in any letter case; "yes" or "1"
                // give false without an error.
                result = Boolean.valueOf(attributeValue);
                break;
            case BYTE:
            case BOXED_BYTE:
                result = Byte.valueOf(attributeValue);
                break;
            case SHORT:
            case BOXED_SHORT:
                result = Short.valueOf(attributeValue);
                break;
            case INTEGER:
            case HEXADECIMAL:
            case OCTAL:
            case BINARY:
            case BOXED_INTEGER:
                // All of these kinds go through Integer.valueOf, which reads decimal text in int
                // range: "42" gives 42, while "0x2A" or "2147483648" throw NumberFormatException.
                result = Integer.valueOf(attributeValue);
                break;
            case LONG:
            case BOXED_LONG:
                result = Long.valueOf(attributeValue);
                break;
            case FLOAT:
            case BOXED_FLOAT:
                result = Float.valueOf(attributeValue);
                break;
            case DOUBLE:
            case BOXED_DOUBLE:
                result = Double.valueOf(attributeValue);
                break;
            case DATE:
                // parseDate can return null when no usable date is found, so a DATE attribute can
                // end up null even though its text was not null.
                result = parseDate(attributeValue);
                break;
            case SIMPLEDATE:
                result = MDFObjectUtil.create(attributeValue);
                break;
            case RICH_TEXT:
                result = createRichText(artifact, attributeValue);
                break;
            case BIG_INTEGER:
                result = new BigInteger(attributeValue);
                break;
            case BIG_DECIMAL:
                result = new BigDecimal(attributeValue);
                break;
            case ISOLOCALE:
                result = MDFObjectUtil.convertToLocale(attributeValue);
                break;
            case COMMIT_MODEL_VERSION:
            case MODEL_ARTEFACT_REFERENCE_ID:
            case OPTIONAL_MODEL_ARTEFACT_REFERENCE_ID:
            case MODEL_ARTEFACT_REFERENCE:
                // The factory builds these reference-like values from the type's implementation
                // class, so the primitive type decides which class the string is converted into.
                result = MDFPrimitiveTypeFactory.fromString(primitiveType.getImplementationClass(), attributeValue);
                break;
            case MDFOBJECT:
                // Object-valued attributes are not parsed from text; the result is null whatever
                // the input.
                result = null;
                break;
            default:
                throw new IllegalArgumentException("unsupported attribute type: " + attribute);
            }
        }
        else if (RefEnum.class.isAssignableFrom(attribute.getFeatureType()))
        {
            result = createEnum(artifact, attribute, attributeValue);
        }
        else
        {
            throw new IllegalArgumentException("unsupported attribute type: " + attribute);
        }
        return result;
    }

    /**
     * Supplies the value used when no text is given: the object's initial value for the listed
     * primitive types, and null for rich text, object-valued and enum attributes; the unsupported
     * cases throw just as in parseAttributeValue.
     */
    private static Object getDefaultAttributeValue(final MDFObject artifact, final MDFAttributeInfo attribute, final MDFPrimitiveType primitiveType)
    {
        Object result;
        if (primitiveType != null)
        {
            switch (primitiveType)
            {
            case STRING:
            case TEXT:
            case NUMBER:
            case FILE:
            case RGB:
            case BOOLEAN:
            case BOXED_BOOLEAN:
            case BYTE:
            case BOXED_BYTE:
            case SHORT:
            case BOXED_SHORT:
            case INTEGER:
            case BOXED_INTEGER:
            case DATE:
            case HEXADECIMAL:
            case OCTAL:
            case BINARY:
            case LONG:
            case BOXED_LONG:
            case FLOAT:
            case BOXED_FLOAT:
            case DOUBLE:
            case BOXED_DOUBLE:
            case BIG_INTEGER:
            case BIG_DECIMAL:
            case SIMPLEDATE:
            case ISOLOCALE:
            case COMMIT_MODEL_VERSION:
            case MODEL_ARTEFACT_REFERENCE_ID:
            case OPTIONAL_MODEL_ARTEFACT_REFERENCE_ID:
            case MODEL_ARTEFACT_REFERENCE:
                // The initial value is looked up by attribute name on the owning object, so it
                // comes from that object's own model rather than from a fixed value per type.
                result = artifact.mdfGetInitialValue(attribute.getName());
                break;
            case RICH_TEXT:
            case MDFOBJECT:
                result = null;
                break;
            default:
                throw new IllegalArgumentException("unsupported attribute type: " + attribute);
            }
        }
        else if (RefEnum.class.isAssignableFrom(attribute.getFeatureType()))
        {
            result = null;
        }
        else
        {
            throw new IllegalArgumentException("unsupported attribute type: " + attribute);
        }
        return result;
    }

    /**
     * Enum values are created through the model bridge of the artifact's outermost package, so the
     * artifact must already belong to a package.
     */
    private static RefEnum createEnum(final MDFObject artifact, final MDFAttributeInfo attribute, final String attributeValue)
    {
        return artifact.mdfGetOutermostPackage().getModelBridge().createEnumMDFObject(attribute, attributeValue);
    }

    /**
     * Rich text is built from the expression string by the rich-text creator of the artifact's
     * outermost package.
     */
    private static MDFRichText createRichText(final MDFObject artifact, final String attributeValue)
    {
        return artifact.mdfGetOutermostPackage().getMDFRichTextCreator().convertExpressionToRichText(attributeValue, true);
    }

    /**
     * Returns a Date or null: a null from the default conversion is returned as it is, and a
     * result with time zero leads to a retry as ISO 8601.
     */
    private static Object parseDate(final String attributeValue)
    {
        Date date = MDFObjectUtil.convertToDate(attributeValue);
        if (date != null)
        {
            long time = date.getTime();
            if (time == 0L)
            {
                // no usable date from the default conversion, try ISO 8601
                date = MDFObjectUtil.convertFromISO8601String(attributeValue);
            }
            if ((date != null) && (date.getTime() == 0)) // a time of 0 means no date
            {
                date = null;
            }
        }
        return date;
    }
}
