package org.jalrenor.mc.jpd;

/**
 * Projects of registered JPDs; no project feature is part of this program, so it offers nothing
 * yet.
 */
public class ProjectService {
}
