package ru.novosoft.mdf.ext;

import javax.jmi.reflect.RefObject;

/**
 * Stand-in for the host's model object.
 */
public interface MDFObject extends RefObject {
}
