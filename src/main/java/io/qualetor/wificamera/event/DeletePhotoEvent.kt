package io.qualetor.wificamera.event

/**
 * delete ic_photo
 */
class DeletePhotoEvent
