package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type MDFObjectWrapper.
 */
public interface MDFObjectWrapper {
}
