package ru.novosoft.mdf.ext;

/**
 * Stand-in for the host's type IIgnoreCheckInStatesAndLocksResult.
 */
public interface IIgnoreCheckInStatesAndLocksResult {
}
