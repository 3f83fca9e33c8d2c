/**
 * Sets the default XML namespace for the JAXB types in this package.
 */
@XmlSchema(namespace = "http://wslayer.brivebex.org/")
package org.brivebex.wslayer.stubs;

import javax.xml.bind.annotation.XmlSchema;
