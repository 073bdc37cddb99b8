/*
 * Runs first in every service container; services are loaded on their first request.
 */
serviceContainer.startupCompleted();
