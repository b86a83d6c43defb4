package com.syrarel.umooctea.manager;

/**
 * Only held as a ManagerFactory field, which is never assigned.
 */
public class SyncManager
{
}
