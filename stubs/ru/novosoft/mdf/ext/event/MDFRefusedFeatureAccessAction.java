package ru.novosoft.mdf.ext.event;

/**
 * Stand-in for the host's refused access to a feature of a model object, as
 * IMDFRefusedActionListener reports it. The project reads nothing from it, so it has no members
 * here.
 */
public interface MDFRefusedFeatureAccessAction {
}
