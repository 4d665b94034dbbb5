package com.dalvitix.dev1.radio9jastar;

// A task a screen may keep while it waits; the screens only hold the field.
class PendingTask {
}
