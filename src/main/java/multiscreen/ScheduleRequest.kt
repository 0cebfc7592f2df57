package multiscreen

/**
 * Request body of POST multiscreen/{displayId}/schedule. No caller builds one yet.
 */
class ScheduleRequest
