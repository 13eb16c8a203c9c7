package io.qualetor.wificamera.event

/**
 * delete video
 */
class DeleteVideoEvent
