/**
 * Gives every JAXB-mapped type in this package one default XML namespace.
 */
@XmlSchema(namespace = "http://ws.cti.example/")
package com.jalsator.diamant.dialog.output.omcti.wsclient;

import javax.xml.bind.annotation.XmlSchema;
