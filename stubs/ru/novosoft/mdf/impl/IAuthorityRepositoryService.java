package ru.novosoft.mdf.impl;

/**
 * Stand-in for the host's type IAuthorityRepositoryService.
 */
public interface IAuthorityRepositoryService {
}
